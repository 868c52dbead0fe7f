package com.miterio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the dialogs as a user would: finds the shown windows and presses their buttons. */
public final class Screen {
	private static final ExecutorService caller = Executors.newCachedThreadPool();

	/** Runs a blocking dialog call off the EDT, as the browser's script thread does. */
	public static <T> Future<T> call(Callable<T> c) {
		return caller.submit(c);
	}

	public static <T> T result(Future<T> f) throws Exception {
		return f.get(20, TimeUnit.SECONDS);
	}

	/** All components of every visible window, found on the EDT. */
	public static <T extends Component> List<T> all(Class<T> type) throws Exception {
		List<T> found = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					collect(w, type, found);
		});
		return found;
	}

	private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c) && c.isShowing())
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, found);
	}

	/** Waits up to 10 s for a shown component of that type that matches. */
	public static <T extends Component> T find(Class<T> type, Predicate<T> p) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (T c : all(type))
				if (p.test(c))
					return c;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	public static AbstractButton button(String text) throws Exception {
		return find(AbstractButton.class, b -> text.equals(b.getText().trim()));
	}

	public static void click(String text) throws Exception {
		AbstractButton b = button(text);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	public static void type(JTextComponent field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	public static JLabel label(String text) throws Exception {
		return find(JLabel.class, l -> l.getText() != null && l.getText().startsWith(text));
	}

	/** True once no window is shown any more (waits up to 10 s). */
	public static boolean allClosed() throws Exception {
		for (int i = 0; i < 200; i++) {
			if (all(Component.class).isEmpty())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	private Screen() {
	}
}
