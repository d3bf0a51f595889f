/*
 * Picks one Factory when the class loads and sends every static getLogger, addInterceptor and
 * removeInterceptor call to it. The first Factory that ImplClassFactory yields is used; if it
 * yields none, a built-in factory is used instead. Loggers from the built-in factory pass each
 * call to every registered interceptor first, then print one timestamped line to standard output.
 * All loggers from the built-in factory share one interceptor set, so adding an interceptor also
 * affects loggers that were handed out earlier.
 */
package com.ss.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LoggerFactory {

    private Factory factory = null;

    private LoggerFactory() {
        // The iterator is read once, and only its first element is used; any further
        // implementations are ignored.
        Iterator<Factory> iterator = new ImplClassFactory<>(Factory.class);
        if (iterator.hasNext()) {
            this.factory = iterator.next();
        }
        // 没有实现类，默认使用通用实现
        if (this.factory == null) {
            this.factory = new Factory() {
                @Override
                public Logger getLogger(String name) {
                    return new Logger() {
                        // SimpleDateFormat is not thread-safe, so each thread that logs through
                        // this logger gets its own formatter instead of sharing one.
                        final ThreadLocal<SimpleDateFormat> simpleDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

                        // Returns the full printed trace of tr, including its causes, or an empty
                        // string for null.
                        public String getStackTraceString(Throwable tr) {
                            if (tr == null) {
                                return "";
                            }
                            // No stack trace when any cause is an UnknownHostException
                            Throwable t = tr;
                            while (t != null) {
                                if (t instanceof UnknownHostException) {
                                    return "";
                                }
                                t = t.getCause();
                            }
                            // The PrintWriter is flushed before the text is read so that the whole
                            // trace is in the StringWriter.
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            tr.printStackTrace(pw);
                            pw.flush();
                            return sw.toString();
                        }

                        @Override
                        public String getTag() {
                            return name;
                        }

                        @Override
                        public void debug(String msg) {
                            // Delegates with a null throwable, so interceptors receive the
                            // two-argument callback and no trace is printed.
                            debug(msg, null);
                        }

                        @Override
                        public void debug(String msg, Throwable tr) {
                            // Each interceptor gets this logger so it can read the tag. An
                            // exception from one interceptor is printed and the loop moves on, so
                            // later interceptors and the console line still run.
                            for (Interceptor interceptor : interceptors) {
                                try {
                                    if (tr == null) {
                                        interceptor.debug(this, msg);
                                    } else {
                                        interceptor.debug(this, msg, tr);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The line is timestamp, name, level letter and message. With no
                            // throwable it ends in a trailing space; otherwise a newline and the
                            // trace follow, and the trace can be empty because of the cause check.
                            System.out.printf("%s %s: D %s %s%n", simpleDateFormat.get().format(new Date()), name, msg,
                                tr == null ? "" : "\n" + getStackTraceString(tr));
                        }

                        @Override
                        public void info(String msg) {
                            info(msg, null);
                        }

                        @Override
                        public void info(String msg, Throwable tr) {
                            for (Interceptor interceptor : interceptors) {
                                try {
                                    if (tr == null) {
                                        interceptor.info(this, msg);
                                    } else {
                                        interceptor.info(this, msg, tr);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            System.out.printf("%s %s: I %s %s%n", simpleDateFormat.get().format(new Date()), name, msg,
                                tr == null ? "" : "\n" + getStackTraceString(tr));
                        }

                        @Override
                        public void warn(String msg) {
                            // Same path as debug, with the level letter W and the interceptor warn
                            // callbacks.
                            warn(msg, null);
                        }

                        @Override
                        public void warn(String msg, Throwable tr) {
                            for (Interceptor interceptor : interceptors) {
                                try {
                                    if (tr == null) {
                                        interceptor.warn(this, msg);
                                    } else {
                                        interceptor.warn(this, msg, tr);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            System.out.printf("%s %s: W %s %s%n", simpleDateFormat.get().format(new Date()), name, msg,
                                tr == null ? "" : "\n" + getStackTraceString(tr));
                        }

                        @Override
                        public void error(String msg) {
                            // Same path as debug, with the level letter E and the interceptor
                            // error callbacks.
                            error(msg, null);
                        }

                        @Override
                        public void error(String msg, Throwable tr) {
                            for (Interceptor interceptor : interceptors) {
                                try {
                                    if (tr == null) {
                                        interceptor.error(this, msg);
                                    } else {
                                        interceptor.error(this, msg, tr);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            System.out.printf("%s %s: E %s %s%n", simpleDateFormat.get().format(new Date()), name, msg,
                                tr == null ? "" : "\n" + getStackTraceString(tr));
                        }
                    };
                }

                // A copy-on-write set lets logging threads iterate without locking while
                // interceptors are added or removed. Adding an interceptor that the set already
                // holds (by equals) has no effect.
                final Set<Interceptor> interceptors = new CopyOnWriteArraySet<>();

                @Override
                public void addInterceptor(Interceptor interceptor) {
                    interceptors.add(interceptor);
                }

                @Override
                public void removeInterceptor(Interceptor interceptor) {
                    interceptors.remove(interceptor);
                }
            };
        }
    }

    /**
     * The instance is built during class initialization, so a Factory is already chosen before any
     * static method can run.
     */
    private static final LoggerFactory instance = new LoggerFactory();

    /**
     * 获取Logger实例
     */
    public static Logger getLogger(String name) {
        // With the built-in factory every call creates a new logger object, even for a name used
        // before.
        return instance.factory.getLogger(name);
    }

    public static void addInterceptor(Interceptor interceptor) {
        instance.factory.addInterceptor(interceptor);
    }

    public static void removeInterceptor(Interceptor interceptor) {
        instance.factory.removeInterceptor(interceptor);
    }

    /**
     * Plug-in point: an implementation supplied through ImplClassFactory replaces the built-in
     * console logging completely.
     */
    public interface Factory {
        Logger getLogger(String name);

        void addInterceptor(Interceptor interceptor);

        void removeInterceptor(Interceptor interceptor);
    }

    /**
     * Callbacks that receive the logger and the arguments of each log call. The built-in loggers
     * call them before printing.
     */
    public interface Interceptor {
        void debug(Logger logger, String msg);

        void debug(Logger logger, String msg, Throwable tr);

        void info(Logger logger, String msg);

        void info(Logger logger, String msg, Throwable tr);

        void warn(Logger logger, String msg);

        void warn(Logger logger, String msg, Throwable tr);

        void error(Logger logger, String msg);

        void error(Logger logger, String msg, Throwable tr);
    }

    /**
     * A named logger with a plain and a throwable-taking variant for each of four levels.
     */
    public interface Logger {
        String getTag();

        void debug(String msg);

        void debug(String msg, Throwable tr);

        void info(String msg);

        void info(String msg, Throwable tr);

        void warn(String msg);

        void warn(String msg, Throwable tr);

        void error(String msg);

        void error(String msg, Throwable tr);
    }
}
