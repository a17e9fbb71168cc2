package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.talvevel.live.common.Const;

import java.util.List;

/**
 * The pages that the user manages, each with its own access token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountsResponse {

    private List<Account> data;

    public List<Account> getData() {
        return data;
    }

    public void setData(List<Account> data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Account {

        private String id;

        private String name;

        private String access_token;

        private boolean user;

        private String url;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public boolean isUser() {
            return user;
        }

        public void setUser(boolean user) {
            this.user = user;
        }

        /**
         * A page from the Graph carries no url: its picture address is made from its id, with a
         * "{size}" placeholder for the avatar size.
         */
        public String getUrl() {
            if (url == null) {
                return Const.FACEBOOK_URL + "/v2.8/" + id + "/picture?width={size}&height={size}";
            }
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
