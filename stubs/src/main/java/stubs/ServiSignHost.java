package stubs;

import com.lanmenex.servisign.adapter.BaseAdapter;

/**
 * Stand-in for the ServiSign host's part in loading an adapter: it loads the adapter class named
 * on the command line, calls its static getAdapter() and prints the jar and each setting.
 */
public class ServiSignHost {

    public static BaseAdapter load(String className) throws Exception {
        return (BaseAdapter) Class.forName(className).getMethod("getAdapter").invoke(null);
    }

    public static void main(String[] args) throws Exception {
        BaseAdapter adapter = load(args[0]);
        System.out.println("jar: " + adapter.getJarPath());
        System.out.println("allWhite: " + adapter.isAllWhite());
        System.out.println("verifyUrl: " + adapter.isVerifyUrl());
        System.out.println("servisignVerifyUrl: " + adapter.getServiSignVerifyUrl());
        System.out.println("excludeVerifyUrlMethods: " + adapter.getExcludeVerifyUrlMethods());
    }
}
