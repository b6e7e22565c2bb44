// Stand-in for the cloud-game client SDK's launch options. build() refuses a missing tenantId,
// tenantSecret, gameId, userId or deviceId with a NullPointerException, as PlayActivity expects.
package com.migu.tob.cloudgame.bean;

import java.util.Objects;

public class GameOption {

    public final String tenantId;
    public final String tenantSecret;
    public final String gameId;
    public final String userId;
    public final String deviceId;
    public final String startType;
    public final String gameChannel;
    public final String siteFlag;

    private GameOption(Builder builder) {
        tenantId = Objects.requireNonNull(builder.tenantId, "tenantId");
        tenantSecret = Objects.requireNonNull(builder.tenantSecret, "tenantSecret");
        gameId = Objects.requireNonNull(builder.gameId, "gameId");
        userId = Objects.requireNonNull(builder.userId, "userId");
        deviceId = Objects.requireNonNull(builder.deviceId, "deviceId");
        startType = builder.startType;
        gameChannel = builder.gameChannel;
        siteFlag = builder.siteFlag;
    }

    public static class Builder {
        private String tenantId;
        private String tenantSecret;
        private String gameId;
        private String userId;
        private String deviceId;
        private String startType;
        private String gameChannel;
        private String siteFlag;

        public Builder setTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder setTenantSecret(String tenantSecret) {
            this.tenantSecret = tenantSecret;
            return this;
        }

        public Builder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setStartType(String startType) {
            this.startType = startType;
            return this;
        }

        public Builder setGameChannel(String gameChannel) {
            this.gameChannel = gameChannel;
            return this;
        }

        public Builder setSiteFlag(String siteFlag) {
            this.siteFlag = siteFlag;
            return this;
        }

        public GameOption build() {
            return new GameOption(this);
        }
    }
}
