// Stand-in for the mobile ads service's request configuration (child-directed and under-age tags).
package com.google.android.gms.ads;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public Builder setTagForChildDirectedTreatment(int tag) {
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
