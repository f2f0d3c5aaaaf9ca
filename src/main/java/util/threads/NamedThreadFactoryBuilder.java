/*
 * Builds ThreadFactory instances that take threads from a delegate factory and then rename them,
 * set daemon mode and priority, or attach an exception handler. Each optional setting stays null
 * until set, and null leaves the delegate's choice unchanged. build copies the settings into the
 * returned factory, so later setter calls do not change factories that were already built. Each
 * built factory numbers its threads with its own counter, starting at 0.
 */
package util.threads;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bygger en ThreadFactory der giver tråde unikke navne (med automatisk nummerering) og
 * evt. gør dem til daemon-tråde.
 */
public final class NamedThreadFactoryBuilder {

    private String pNameFormat = null;


    private Boolean pDaemon = null; // Vil du køre tråden som daemon-tråd?

    private Integer pPriority = null;

    private Thread.UncaughtExceptionHandler pUncaughtExceptionHandler = null;

    private ThreadFactory pThreadFactory = null;


    /**
     * Bygger selve ThreadFactory'en ud fra builderens værdier.
     *
     * @return new ThreadFactory
     */
    private static ThreadFactory createThreadFactory(
            NamedThreadFactoryBuilder builder) {
        // Kopier builderens felter til lokale variable.
        final String nameFormat = builder.pNameFormat;
        final Boolean daemon = builder.pDaemon;
        final Integer priority = builder.pPriority;
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = builder.pUncaughtExceptionHandler;
        // With no delegate set, threads come from Executors.defaultThreadFactory before being
        // adjusted in newThread.
        final ThreadFactory delegate = (builder.pThreadFactory == null) ?
                Executors.defaultThreadFactory() :
                builder.pThreadFactory;

        // With the format "sender-%d" the threads become sender-0, sender-1 and so on; two
        // factories built from one builder each start again at 0.
        final AtomicLong count = (nameFormat != null) ? new AtomicLong(0) : null;
        return new ThreadFactory() {
            // Abstrakt i ThreadFactory > vi implementerer den her.

            @Override
            public Thread newThread(Runnable runnable) {
                // Metoden skaber en ny tråd og konfigurerer den, bla.
                // navngiver den unikt (bruger AtomicLong count) og sætter evt. til daemon.
                Thread thread = delegate.newThread(runnable);
                if (nameFormat != null) {
                    thread.setName(format(nameFormat, count.getAndIncrement()));
                }
                if (daemon != null) {
                    thread.setDaemon(daemon);
                }
                if (priority != null) {
                    thread.setPriority(priority);
                }
                if (uncaughtExceptionHandler != null) {
                    thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
                }
                return thread;
            }
        };
    }


    private static String format(String format, Object... args) {
        // Locale.ROOT keeps the thread numbers in ASCII digits whatever the default locale is.
        return String.format(Locale.ROOT, format, args);
    }


    /**
     * Bygger en ThreadFactory med de angivne indstillinger.
     *
     * @return the built ThreadFactory
     */
    public ThreadFactory build() {
        return createThreadFactory(this);
    }


    /**
     * Angiver om trådene skal bruges som daemon-tråde.
     *
     * @param daemon dæmon-tilstand
     */
    public NamedThreadFactoryBuilder setDaemon(boolean daemon) {
        this.pDaemon = daemon;
        return this;
    }


    /**
     * Angiver en følger-nummerings skabelon til generering af tråd-navnene.
     *
     * @param nameFormat number template
     * @throws NullPointerException hvis null er brugt; IllegalFormatException hvis skabelonen var ugyldig.
     */
    public NamedThreadFactoryBuilder setNameFormat(String nameFormat) {
        // Formatting once with 0 makes a bad template such as "%d-%d" throw here in the setter
        // rather than later inside newThread.
        format(nameFormat, 0); // ~ test nameFormat with a trial format.


        this.pNameFormat = nameFormat;
        return this;
    }
}
