/*
 * Bound service whose onBind hands every client the same LocalBinder, which declares no methods,
 * so binding gives a client no calls into the service.
 */
package com.brilalix.divemateusb;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class ServiceTransferDives extends Service 
{
	// Binder given to clients
    public final IBinder binder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder 
    {
    }

    public ServiceTransferDives() 
    {
    	new Handler() 
    	{
    	    @Override public void handleMessage(Message msg) 
    	    {
    	    	int arg1 = msg.arg1;
    	    }
    	};
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		return binder;
	}

}
