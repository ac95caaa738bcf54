package com.obvalin.retrofit2;

import java.util.Map;

/**
 * The form fields of a custom field's update, kept as {@link CommonParams} keeps a request's.
 */
public class CommonParamJson {
    private final Map<String, String> map;

    private CommonParamJson(Builder builder) {
        map = builder.params.build().getMap();
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final CommonParams.Builder params = new CommonParams.Builder();

        public Builder add(String key, Object value) {
            params.add(key, value);
            return this;
        }

        public CommonParamJson build() {
            return new CommonParamJson(this);
        }
    }
}
