// Stand-in for the PayUmoney SDK: PayUmoneySdkInitializer.PaymentParam, the payment the app asks
// for, kept as named values (getParams()).
package com.payumoney.core;

import java.util.HashMap;

public class PayUmoneySdkInitializer {

    public static class PaymentParam {

        private final HashMap<String, String> params;

        private PaymentParam(HashMap<String, String> params) {
            this.params = params;
        }

        public void setMerchantHash(String hash) {
            params.put("hash", hash);
        }

        public HashMap<String, String> getParams() {
            return params;
        }

        public static class Builder {

            private final HashMap<String, String> params = new HashMap<>();

            private Builder set(String name, String value) {
                params.put(name, value);
                return this;
            }

            public Builder setAmount(String amount) {
                return set("amount", amount);
            }

            public Builder setTxnId(String txnId) {
                return set("txnid", txnId);
            }

            public Builder setPhone(String phone) {
                return set("phone", phone);
            }

            public Builder setProductName(String productName) {
                return set("productinfo", productName);
            }

            public Builder setFirstName(String firstName) {
                return set("firstname", firstName);
            }

            public Builder setEmail(String email) {
                return set("email", email);
            }

            public Builder setsUrl(String sUrl) {
                return set("surl", sUrl);
            }

            public Builder setfUrl(String fUrl) {
                return set("furl", fUrl);
            }

            public Builder setUdf1(String udf1) {
                return set("udf1", udf1);
            }

            public Builder setUdf2(String udf2) {
                return set("udf2", udf2);
            }

            public Builder setUdf3(String udf3) {
                return set("udf3", udf3);
            }

            public Builder setUdf4(String udf4) {
                return set("udf4", udf4);
            }

            public Builder setUdf5(String udf5) {
                return set("udf5", udf5);
            }

            public Builder setIsDebug(boolean isDebug) {
                return set("debug", String.valueOf(isDebug));
            }

            public Builder setKey(String key) {
                return set("key", key);
            }

            public Builder setMerchantId(String merchantId) {
                return set("merchantId", merchantId);
            }

            public PaymentParam build() {
                return new PaymentParam(new HashMap<>(params));
            }
        }
    }
}
