// Stand-in for Firebase Dynamic Links (not served here): the link builder. There is no shortener, so the
// "short" link is the long link: <domain prefix>/?link=<link>&apn=<package>.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The returned Task is already complete and never fails, whereas Firebase calls its server and can
 * fail; only link, domain prefix and Android package go into the link.
 */
public class DynamicLink {

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            StringBuilder longLink = new StringBuilder(domainUriPrefix).append("/?link=")
                    .append(Uri.encode(String.valueOf(link)));
            if (androidParameters != null) {
                longLink.append("&apn=").append(Uri.encode(androidParameters.packageName));
            }
            Uri uri = Uri.parse(longLink.toString());
            ShortDynamicLink result = () -> uri;
            return Tasks.forResult(result);
        }
    }

    public static class AndroidParameters {
        private final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }
}
