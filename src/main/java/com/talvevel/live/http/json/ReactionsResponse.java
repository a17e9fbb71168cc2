/*
 * Jackson binds the summary object of a reactions reply and skips unknown fields, so the count is
 * read as getSummary().getTotal_count().
 */
package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The total of one reaction kind. type is not in the reply: GetReactionsTask sets it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReactionsResponse {

    private String type;

    /**
     * Null when the reply carries no summary object.
     */
    private Summary summary;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Summary {

        /**
         * Stays 0 when the summary holds no total_count.
         */
        private long total_count;

        public long getTotal_count() {
            return total_count;
        }

        public void setTotal_count(long total_count) {
            this.total_count = total_count;
        }
    }
}
