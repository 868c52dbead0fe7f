package com.lanmenex.servisign.adapter;

/**
 * Stand-in for the ServiSign host's adapter base class (the host is not here). An adapter names
 * the applet jar the host loads and sets how the host guards its methods; this class keeps what
 * the adapter sets so the host, or its stand-in {@code stubs.ServiSignHost}, can read it.
 */
public abstract class BaseAdapter {
    private final String jarPath;
    private boolean allWhite;
    private boolean verifyUrl;
    private String serviSignVerifyUrl;
    private String excludeVerifyUrlMethods;

    protected BaseAdapter(String jarPath) {
        this.jarPath = jarPath;
    }

    protected void setAllWhite(boolean allWhite) {
        this.allWhite = allWhite;
    }

    protected void setVerifyUrl(boolean verifyUrl) {
        this.verifyUrl = verifyUrl;
    }

    protected void setServiSignVerifyUrl(String serviSignVerifyUrl) {
        this.serviSignVerifyUrl = serviSignVerifyUrl;
    }

    protected void setExcludeVerifyUrlMethods(String excludeVerifyUrlMethods) {
        this.excludeVerifyUrlMethods = excludeVerifyUrlMethods;
    }

    public String getJarPath() {
        return jarPath;
    }

    public boolean isAllWhite() {
        return allWhite;
    }

    public boolean isVerifyUrl() {
        return verifyUrl;
    }

    public String getServiSignVerifyUrl() {
        return serviSignVerifyUrl;
    }

    public String getExcludeVerifyUrlMethods() {
        return excludeVerifyUrlMethods;
    }
}
