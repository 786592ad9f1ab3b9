package app.upnp7;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A data source factory that produces {@link DefaultDataSource} instances backed by a base factory.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener transferListener;
    private final DataSource.Factory baseDataSourceFactory;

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
            Context context, String userAgent, TransferListener listener) {
        this(
                context,
                listener,
                new DefaultHttpDataSourceFactory(userAgent, listener, 25000, 25000, true));
    }

    /**
     * @param context A context.
     * @param listener An optional listener.
     * @param baseDataSourceFactory The factory that creates the wrapped data sources.
     */
    public DefaultDataSourceFactory(
            Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        // The application context is kept, so no shorter-lived context is held.
        this.context = context.getApplicationContext();
        this.transferListener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DefaultDataSource createDataSource() {
        // Each call wraps a new data source from the base factory.
        DefaultDataSource dataSource =
                new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        // In the two-argument path, the listener also went to the base factory.
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        return dataSource;
    }
}
