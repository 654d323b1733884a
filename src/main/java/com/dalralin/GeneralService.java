/*
 * Declares operations on service data selected by a numeric object type (get as a string, merge,
 * update and remove), plus agent and MySQL counts.
 */
package com.dalralin;

import com.dalralin.backup.server.facade.ServerException;

public interface GeneralService {
    public final static long HOST_COUNT = 1234500L;

    public String getServiceData(long objectType, Object object);

    public boolean mergeServiceData(long objectType, String data)
            throws Exception;

    public boolean updateServiceData(long objectType, String data)
            throws Exception;

    public int getAgentCount();

    public int getMySqlCount();

    public boolean removeServiceData(long objectType) throws ServerException;

}
