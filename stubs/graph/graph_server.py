#!/usr/bin/env python3
"""Graph API stand-in: a small working HTTP server on this machine that answers what the app and
the sign-in stand-in ask of the Graph, from its own data file (data.json beside it: users, their
tokens, permissions and pages) and the live videos that it keeps in memory.

    python3 stubs/graph/graph_server.py [--port 8090] [--rtmp rtmp://localhost:1935/live] [--data FILE]

The viewers' side, for runs and tests: POST /viewers/{video_id}/views adds a viewer, and
POST /viewers/{video_id}/reactions?type=LOVE adds a reaction of that type.
"""
import argparse
import itertools
import json
import re
import struct
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

REACTIONS = ("LIKE", "LOVE", "WOW", "HAHA", "SAD", "ANGRY")


class Graph:
    def __init__(self, data, rtmp):
        self.users = data["users"]
        self.rtmp = rtmp.rstrip("/")
        self.videos = {}
        self.ids = itertools.count(9001)
        self.lock = threading.Lock()

    def user_by_token(self, token):
        return next((u for u in self.users if u["token"] == token), None)

    def page(self, page_id):
        return next(((u, p) for u in self.users for p in u["pages"] if p["id"] == page_id), (None, None))

    def may_use_video(self, video, token):
        """The owner's token, the page's own token, or the token of the user who manages it."""
        user = self.user_by_token(token)
        if user is not None and user["id"] == video["user"]:
            return True
        owner, page = self.page(video["owner"])
        return page is not None and token == page["access_token"]

    def create_video(self, owner, user_id):
        with self.lock:
            video_id = str(next(self.ids))
            self.videos[video_id] = {"owner": owner, "user": user_id, "status": "LIVE", "views": 0,
                                     "reactions": dict.fromkeys(REACTIONS, 0)}
        return {"id": video_id, "stream_url": "%s/%s" % (self.rtmp, video_id)}


def placeholder_png(key, size=64):
    """A solid square in a colour of its own for each picture address."""
    rgb = bytes(((zlib.crc32(key.encode()) >> shift) & 0xFF) | 0x40 for shift in (0, 8, 16))
    raw = b"".join(b"\0" + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    graph = None

    def reply(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, message):
        self.reply(code, {"error": {"message": message, "type": "OAuthException", "code": 190 if code == 400 else code}})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.rfile.read(length)
        self.route("POST")

    def log_message(self, fmt, *args):
        pass

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        token = query.get("access_token", "")
        graph = self.graph
        user = graph.user_by_token(token)
        base = "http://%s" % self.headers.get("Host", "localhost")

        picture = re.fullmatch(r"/v2\.8/(\w+)/picture", url.path)
        if method == "GET" and picture:
            return self.reply(200, placeholder_png(picture.group(1)), "image/png")

        viewer = re.fullmatch(r"/viewers/(\w+)/(views|reactions)", url.path)
        if method == "POST" and viewer:
            video = graph.videos.get(viewer.group(1))
            if video is None or video["status"] != "LIVE":
                return self.error(404, "No live video " + viewer.group(1))
            with graph.lock:
                if viewer.group(2) == "views":
                    video["views"] += 1
                elif query.get("type") in REACTIONS:
                    video["reactions"][query["type"]] += 1
                else:
                    return self.error(404, "Unknown reaction type")
            return self.reply(200, {"success": True})

        if method == "GET" and url.path == "/v2.8/me":
            if user is None:
                return self.error(400, "Invalid OAuth access token.")
            fields = query.get("fields", "name,picture,permissions")
            me = {"id": user["id"]}
            if "name" in fields:
                me["name"] = user["name"]
            if "picture" in fields:
                me["picture"] = {"data": {"url": "%s/v2.8/%s/picture" % (base, user["id"])}}
            if "permissions" in fields:
                me["permissions"] = {"data": [{"permission": p, "status": s} for p, s in user["permissions"].items()]}
            return self.reply(200, me)

        if method == "GET" and url.path == "/v2.8/me/accounts":
            if user is None:
                return self.error(400, "Invalid OAuth access token.")
            return self.reply(200, {"data": [dict(p) for p in user["pages"]]})

        live = re.fullmatch(r"/v2\.8/(\w+)/live_videos", url.path)
        if method == "POST" and live:
            if live.group(1) == "me":
                if user is None:
                    return self.error(400, "Invalid OAuth access token.")
                return self.reply(200, graph.create_video(user["id"], user["id"]))
            owner, page = graph.page(live.group(1))
            if page is None or token != page["access_token"]:
                return self.error(400, "Invalid page access token.")
            return self.reply(200, graph.create_video(page["id"], owner["id"]))

        reactions = re.fullmatch(r"/v2\.8/(\w+)/reactions", url.path)
        single = re.fullmatch(r"/v2\.8/(\w+)", url.path)
        video = graph.videos.get((reactions or single).group(1)) if (reactions or single) else None
        if video is None:
            return self.error(404, "Unknown path " + url.path)
        if not graph.may_use_video(video, token):
            return self.error(400, "Invalid OAuth access token.")
        video_id = (reactions or single).group(1)
        if method == "GET" and reactions:
            if query.get("type") not in REACTIONS:
                return self.error(404, "Unknown reaction type")
            return self.reply(200, {"data": [], "summary": {"total_count": video["reactions"][query["type"]]}})
        if method == "POST" and query.get("end_live_video") == "true":
            video["status"] = "VOD"
            return self.reply(200, {"id": video_id})
        if method == "GET":
            return self.reply(200, {"id": video_id, "status": video["status"], "live_views": video["views"]})
        return self.error(404, "Unknown path " + url.path)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--rtmp", default="rtmp://localhost:1935/live")
    parser.add_argument("--data", default=__file__.rsplit("/", 1)[0] + "/data.json")
    args = parser.parse_args()
    with open(args.data) as data:
        Handler.graph = Graph(json.load(data), args.rtmp)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
