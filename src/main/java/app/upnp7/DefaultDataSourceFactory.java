package app.upnp7;

import android.content.Context;

import o7.b0_2;

/**
 * A data source factory that produces {@link o7.q_2} instances backed by a base factory.
 */
public final class DefaultDataSourceFactory implements o7.i_2.a_2 {

    private final Context context;
    private final b0_2 transferListener;
    private final o7.i_2.a_2 baseDataSourceFactory;

    /**
     * @param context A context.
     * @param userAgent The user agent that will be used when requesting remote data, if such
     *     requests need to be made.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, /* listener= */ null);
    }

    /**
     * @param context A context.
     * @param userAgent The user agent that will be used when requesting remote data, if such
     *     requests need to be made.
     * @param listener An optional listener.
     */
    public DefaultDataSourceFactory(
            Context context, String userAgent, b0_2 listener) {
        this(
                context,
                listener,
                new o7.s_2(userAgent, listener, 25000, 25000, true));
    }

    /**
     * @param context A context.
     * @param listener An optional listener.
     * @param baseDataSourceFactory The factory that creates the wrapped data sources.
     */
    public DefaultDataSourceFactory(
            Context context, b0_2 listener, o7.i_2.a_2 baseDataSourceFactory) {
        // The application context is kept, so no shorter-lived context is held.
        this.context = context.getApplicationContext();
        this.transferListener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public o7.q_2 a() {
        // Each call wraps a new data source from the base factory.
        o7.q_2 dataSource =
                new o7.q_2(context, baseDataSourceFactory.a());
        // In the two-argument path, the listener also went to the base factory.
        if (transferListener != null) {
            dataSource.a(transferListener);
        }
        return dataSource;
    }
}
