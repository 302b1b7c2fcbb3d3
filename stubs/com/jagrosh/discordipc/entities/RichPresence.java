// Stand-in for Discord IPC (library not available here): a rich presence and its builder; it keeps the values set.
package com.jagrosh.discordipc.entities;

/**
 * Unlike the library's RichPresence, this record has no method that turns its values into the JSON
 * sent to Discord.
 */
public record RichPresence(String state, String details, long startTimestamp, String largeImageKey, String largeImageText,
        String smallImageKey, String smallImageText, ActivityType activityType, StatusDisplayType statusDisplayType) {

    public static class Builder {
        private String state;
        private String details;
        private long startTimestamp;
        private String largeImageKey;
        private String largeImageText;
        private String smallImageKey;
        private String smallImageText;
        private ActivityType activityType = ActivityType.Playing;
        private StatusDisplayType statusDisplayType = StatusDisplayType.Name;

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setDetails(String details) {
            this.details = details;
            return this;
        }

        public Builder setStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
            return this;
        }

        public Builder setLargeImageWithTooltip(String key, String text) {
            this.largeImageKey = key;
            this.largeImageText = text;
            return this;
        }

        public Builder setSmallImageWithTooltip(String key, String text) {
            this.smallImageKey = key;
            this.smallImageText = text;
            return this;
        }

        public Builder setActivityType(ActivityType activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setStatusDisplayType(StatusDisplayType statusDisplayType) {
            this.statusDisplayType = statusDisplayType;
            return this;
        }

        public RichPresence build() {
            return new RichPresence(state, details, startTimestamp, largeImageKey, largeImageText, smallImageKey, smallImageText,
                    activityType, statusDisplayType);
        }
    }
}
