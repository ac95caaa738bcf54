package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * The form fields of a custom field's update; values are sent as text and null values are left
 * out.
 */
public class CommonParamJson {
    private final Map<String, String> map;

    private CommonParamJson(Builder builder) {
        map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final Map<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null)
                map.put(key, String.valueOf(value));
            return this;
        }

        public CommonParamJson build() {
            return new CommonParamJson(this);
        }
    }
}
