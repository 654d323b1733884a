package com.dalralin.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds a jar (a database driver) to the system class path at run time, so that
 * Class.forName and DriverManager find its classes.
 * <p>
 * On Java 9 and later the system class loader is no URLClassLoader: the jar is appended
 * through the loader's appendToClassPathForInstrumentation, which needs the JVM option
 * {@code --add-opens java.base/jdk.internal.loader=ALL-UNNAMED}.
 */
public class ClassPathUtil {

    public static void addFile(File file) throws IOException {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try {
            if (loader instanceof URLClassLoader) {
                Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                addURL.setAccessible(true);
                addURL.invoke(loader, file.toURI().toURL());
            } else {
                Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
                append.setAccessible(true);
                append.invoke(loader, file.getAbsolutePath());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
