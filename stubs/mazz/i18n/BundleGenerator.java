/*
 * Stand-in for the i18nlog library's bundle generation, which no registry serves:
 * run by the build after compiling, it writes the resource bundle of every
 * @I18NMessage constant under a classes directory (key = the constant's value,
 * message = the annotation's text).
 * Arguments: the classes directory and the bundle base name.
 */
package mazz.i18n;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import mazz.i18n.annotation.I18NMessage;

public class BundleGenerator {

    public static void main(String[] args) throws IOException {
        File classes = new File(args[0]);
        Properties bundle = new Properties();
        collect(classes, "", bundle);
        File out = new File(classes, args[1].replace('.', '/') + ".properties");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bundle.store(os, "Generated from the @I18NMessage annotations");
        }
    }

    private static void collect(File dir, String pkg, Properties bundle) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                collect(f, pkg + name + ".", bundle);
            } else if (name.endsWith(".class")) {
                collectClass(pkg + name.substring(0, name.length() - 6), bundle);
            }
        }
    }

    private static void collectClass(String className, Properties bundle) {
        try {
            Class<?> c = Class.forName(className, false, BundleGenerator.class.getClassLoader());
            for (Field field : c.getDeclaredFields()) {
                I18NMessage msg = field.getAnnotation(I18NMessage.class);
                if (msg != null && Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    field.setAccessible(true);
                    Object key = field.get(null);
                    if (key != null) {
                        bundle.setProperty(key.toString(), msg.value());
                    }
                }
            }
        } catch (Throwable t) {
            System.err.println("i18n: skipped " + className + ": " + t);
        }
    }
}
