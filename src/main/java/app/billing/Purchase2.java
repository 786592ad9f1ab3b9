package app.billing;

/**
 * Holds a purchase token.
 */
public final class Purchase2 {
    private String token;

    /**
     * Private so instances come only from Builder.build().
     */
    private Purchase2() {
    }

    /**
     * Purchase builder.
     */
    public static final class Builder {
        private String token;

        private Builder() {
        }

        /**
         * Builds a purchase object. The token must be set before calling
         * {@link #build()}.
         *
         * @return purchase object.
         */
        public Purchase2 build() {
            // Only null is rejected; an empty token passes.
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }

            Purchase2 purchase = new Purchase2();
            Purchase2.setToken(purchase, token);

            return purchase;
        }

        /**
         * Sets the purchase token.
         *
         * @return {@code Builder}
         */
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }
    }

    /**
     * Package-private, so code in app.billing can still change the token after build.
     */
    static void setToken(Purchase2 purchase, String token) {
        purchase.token = token;
    }

    public String getToken() {
        return token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
