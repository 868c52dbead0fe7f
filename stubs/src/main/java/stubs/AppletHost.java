package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the browser's Java plug-in: creates the applet named on the command line, gives it
 * an AppletStub whose code base and document base are http://127.0.0.1/ (system property
 * stubs.codebase changes it), calls init() and start(), then reads one call per line of standard
 * input (method name, then arguments; a quoted argument may hold spaces; unquoted null is null),
 * converts the arguments to the parameter types of the public method with that name and count,
 * calls it as a page's script would and prints the result (an array one element a line, byte[] as
 * Base64). Needs a display (xvfb-run -a).
 */
public class AppletHost implements AppletStub {

    private final URL base;
    private boolean active;

    AppletHost(URL base) {
        this.base = base;
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }

    /** Creates the applet and runs init() and start() as the plug-in does. */
    public static Applet start(String className) throws Exception {
        return start(className, System.getProperty("stubs.codebase", "http://127.0.0.1/"));
    }

    /** The same on a page at that address, its code base and document base. */
    public static Applet start(String className, String page) throws Exception {
        AppletHost host = new AppletHost(new URL(page));
        Applet applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        applet.setStub(host);
        applet.init();
        applet.start();
        host.active = true;
        return applet;
    }

    /** Splits a line into words; a word in double quotes may hold spaces (null marks an unquoted null). */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
            } else if (line.charAt(i) == '"') {
                int end = line.indexOf('"', i + 1);
                end = end < 0 ? line.length() : end;
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                String w = line.substring(i, end);
                words.add(w.equals("null") ? null : w);
                i = end;
            }
        }
        return words;
    }

    static Object convert(String s, Class<?> type) {
        if (s == null || type == String.class) {
            return s;
        } else if (type == int.class || type == Integer.class) {
            return Integer.decode(s);
        } else if (type == long.class || type == Long.class) {
            return Long.decode(s);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(s);
        } else if (type == byte[].class) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("cannot pass a " + type.getName());
    }

    /** Calls the public method named by the line's first word with the other words as arguments. */
    public static Object call(Object target, String line) throws Exception {
        List<String> w = words(line);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(w.get(0)) && m.getParameterTypes().length == w.size() - 1) {
                Object[] args = new Object[w.size() - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = convert(w.get(i + 1), m.getParameterTypes()[i]);
                }
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(w.get(0) + " with " + (w.size() - 1) + " arguments");
    }

    static void print(Object result) {
        if (result instanceof byte[]) {
            System.out.println(Base64.getEncoder().encodeToString((byte[]) result));
        } else if (result != null && result.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(result); i++) {
                Object e = Array.get(result, i);
                System.out.println(e instanceof Object[] ? java.util.Arrays.deepToString((Object[]) e) : e);
            }
        } else {
            System.out.println(result);
        }
    }

    public static void main(String[] args) throws Exception {
        Applet applet = start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                print(call(applet, line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }
}
