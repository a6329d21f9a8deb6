// Stand-in for Firebase Dynamic Links' DynamicLink and its parameter builders: the long link is
// the domain prefix with the deep link and the parameters as query parameters
// (link, apn, amv, st, utm_campaign, utm_medium, utm_source).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private String domainUriPrefix;
        private Uri link;
        private final Map<String, String> parameters = new LinkedHashMap<>();

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.domainUriPrefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.parameters.putAll(parameters.parameters);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.parameters.putAll(parameters.parameters);
            return this;
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters parameters) {
            this.parameters.putAll(parameters.parameters);
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null) throw new IllegalArgumentException("No domain URI prefix set");
            Uri.Builder builder = Uri.parse(domainUriPrefix).buildUpon();
            if (link != null) builder.appendQueryParameter("link", link.toString());
            for (Map.Entry<String, String> each : parameters.entrySet()) {
                builder.appendQueryParameter(each.getKey(), each.getValue());
            }
            return new DynamicLink(builder.build());
        }

        /** No shortening service here: the short link is the long link. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                Uri longLink = buildDynamicLink().getUri();
                // Tasks.forResult gives a task that is already complete, so callers get the link
                // with no network call; the real task completes only after the link service
                // replies.
                return Tasks.forResult(new ShortDynamicLink() {
                    @Override
                    public Uri getShortLink() {
                        return longLink;
                    }

                    @Override
                    public Uri getPreviewLink() {
                        // The preview is built locally as the long link plus d=1, where the real
                        // one is returned by the link service.
                        return longLink.buildUpon().appendQueryParameter("d", "1").build();
                    }
                });
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
        }
    }

    public static final class AndroidParameters {
        final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final AndroidParameters built = new AndroidParameters();

            public Builder(String packageName) {
                built.parameters.put("apn", packageName);
            }

            public Builder setMinimumVersion(int versionCode) {
                built.parameters.put("amv", Integer.toString(versionCode));
                return this;
            }

            public AndroidParameters build() {
                return built;
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final SocialMetaTagParameters built = new SocialMetaTagParameters();

            public Builder setTitle(String title) {
                if (title != null) built.parameters.put("st", title);
                return this;
            }

            public SocialMetaTagParameters build() {
                return built;
            }
        }
    }

    public static final class GoogleAnalyticsParameters {
        final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final GoogleAnalyticsParameters built = new GoogleAnalyticsParameters();

            public Builder setCampaign(String campaign) {
                built.parameters.put("utm_campaign", campaign);
                return this;
            }

            public Builder setMedium(String medium) {
                built.parameters.put("utm_medium", medium);
                return this;
            }

            public Builder setSource(String source) {
                built.parameters.put("utm_source", source);
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return built;
            }
        }
    }
}
