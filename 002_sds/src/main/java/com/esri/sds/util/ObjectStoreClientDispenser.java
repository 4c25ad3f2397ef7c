/*
 * Creates object store clients from connection info and hands them out in turn. For the OZONE
 * store type, the factory's createInstances supplies an array of clients. For any other type, one
 * client is wrapped in a one-element array, so getClient always returns that client. Both
 * constructors fill the clients array before getClient or close can be called. close shuts every
 * client but keeps the array, so getClient still returns closed clients afterwards.
 */
package com.esri.sds.util;

import com.esri.arcgis.objectstore.ObjectStoreClientFactory;
import com.esri.arcgis.objectstore.ObjectStoreConnectionInfo;
import com.esri.arcgis.objectstore.ObjectStoreType;
import com.esri.arcgis.objectstore.clients.ObjectStoreClient;
import com.esri.arcgis.objectstore.clients.ozone.OZoneConnectionInfo;

public class ObjectStoreClientDispenser
{

    private ObjectStoreClient[] clients = null;
    private int nextIndex = 0;

    /**
     * The JSON is parsed once to read the store type, then parsed again for the factory call,
     * either as OZone connection info or as generic info.
     */
    public ObjectStoreClientDispenser(String objectStoreConnectionInfoJSON) throws Exception
    {
        ObjectStoreConnectionInfo objectStoreConnectionInfo = ObjectStoreConnectionInfo
                .fromJSONString(objectStoreConnectionInfoJSON);
        try
        {
            if (objectStoreConnectionInfo.getObjectStoreType() == ObjectStoreType.OZONE)
            {
                clients = ObjectStoreClientFactory.createInstances(
                        (OZoneConnectionInfo) OZoneConnectionInfo.fromJSONString(objectStoreConnectionInfoJSON));
                return;
            }
        } catch (Exception e)
        {
            throw toException(e);
        }
        try
        {
            clients = new ObjectStoreClient[] {
                ObjectStoreClientFactory.createInstance(ObjectStoreConnectionInfo.fromJSONString(objectStoreConnectionInfoJSON))
            };
            return;
        } catch (Exception e)
        {
            throw toException(e);
        }
    }

    public ObjectStoreClientDispenser(ObjectStoreConnectionInfo objectStoreConnectionInfo) throws Exception
    {
        try
        {
            if (objectStoreConnectionInfo.getObjectStoreType() == ObjectStoreType.OZONE)
            {
                clients = ObjectStoreClientFactory.createInstances((OZoneConnectionInfo) objectStoreConnectionInfo);
                return;
            }
        } catch (Exception e)
        {
            throw toException(e);
        }
        try
        {
            clients = new ObjectStoreClient[] {
                ObjectStoreClientFactory.createInstance(objectStoreConnectionInfo)
            };
        } catch (Exception e)
        {
            throw toException(e);
        }
    }

    /**
     * Returns its argument unchanged, so the constructors rethrow the factory's original
     * exception.
     */
    private static Exception toException(Exception cause)
    {
        return cause;
    }

    /**
     * Synchronized so concurrent callers never get the same index or push nextIndex past the
     * array. With three clients, successive calls return indexes 0, 1, 2, 0. An empty array would
     * make clients[0] throw ArrayIndexOutOfBoundsException.
     */
    public synchronized ObjectStoreClient getClient()
    {
        if (nextIndex >= clients.length)
        {
            nextIndex = 0;
        }
        return clients[nextIndex++];
    }

    /**
     * Not synchronized with getClient. If one client's close throws, the loop stops and later
     * clients stay open.
     */
    public void close() throws Exception
    {
        for (ObjectStoreClient client : clients)
        {
            client.close();
        }
    }
}
