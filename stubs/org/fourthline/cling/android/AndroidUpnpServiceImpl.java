/* Stand-in for org.fourthline.cling.android.AndroidUpnpServiceImpl: written for this app from its calls. */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

/** An Android service that runs the UPnP stack while it exists; clients bind to its Binder. */
public class AndroidUpnpServiceImpl extends Service {
    /** upnpService */
    protected UpnpService k;
    protected Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        final UpnpServiceConfiguration configuration = createConfiguration();
        k = new UpnpServiceImpl(configuration) {
            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return AndroidUpnpServiceImpl.this.b(configuration, protocolFactory, AndroidUpnpServiceImpl.this);
            }
        };
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    /** createRouter */
    protected AndroidRouter b(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        return new AndroidRouter(configuration, protocolFactory, context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        k.shutdown();
        super.onDestroy();
    }

    public class Binder extends android.os.Binder implements AndroidUpnpService {
        @Override
        public UpnpService get() {
            return k;
        }

        @Override
        public Registry getRegistry() {
            return k.getRegistry();
        }

        @Override
        public ControlPoint e() {
            return k.getControlPoint();
        }
    }
}
