package ru.drasazo.marketplace.util;

/**
 * The backend's addresses. The root comes from the system property marketplace.host, read on
 * every call; each address ends with "/".
 */
public class URL {

    public static final String HOST_PROPERTY = "marketplace.host";

    private static final String PRODUCTION_HOST = "https://api.drasazo.ru/";

    private static final URL INSTANCE = new URL();

    public static URL get() {
        return INSTANCE;
    }

    public String rootHost() {
        String host = System.getProperty(HOST_PROPERTY, PRODUCTION_HOST);
        return host.endsWith("/") ? host : host + "/";
    }

    public String host() {
        return rootHost() + "api/v1/";
    }

    public String host(long organizationId) {
        return host() + "organizations/" + organizationId + "/";
    }
}
