package com.dalralin;

import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.pojo.ServiceRecord;

import mazz.i18n.annotation.I18NMessage;

/**
 * Stores one text value per object type as a ServiceRecord.
 */
public class GeneralServiceImpl implements GeneralService {
    /**
     * Failed to save service data to DB
     */
    @I18NMessage("Failed to save service data to DB")
    public static final String FAILED_TO_SAVE_SERVICE_DATA_TO_DB = "Errors.Main.failed-to-save-service-data";

    /**
     * Failed to remove service data to DB
     */
    @I18NMessage("Failed to remove service data to DB")
    public static final String FAILED_TO_REMOVE_SERVICE_DATA_TO_DB = "Errors.Main.failed-to-remove-service-data";

    @Override
    public synchronized String getServiceData(long serviceType, Object object) {
        if (serviceType == HOST_COUNT) {
            return String.valueOf(getAgentCount());
        }

        ServiceRecord serviceRecord = EntityManagerFacade
                .getSingleServiceRecordByType(serviceType);
        if (serviceRecord == null) {
            return null;
        }

        return serviceRecord.getObject();
    }

    @Override
    public synchronized int getAgentCount() {
        return EntityManagerFacade.getAgentCount();
    }

    @Override
    public int getMySqlCount() {
        return EntityManagerFacade.getMySqlCount();
    }

    @Override
    public synchronized boolean mergeServiceData(long objectType, String data)
            throws ServerException {
        if (getServiceData(objectType, null) != null) {
            return false;
        }

        ServiceRecord serviceRecord = new ServiceRecord();
        serviceRecord.setObjectType(objectType);
        serviceRecord.setObject(data);

        try {
            EntityManagerFacade.mergePOJO(serviceRecord);
            return true;
        } catch (PersistenceException e) {
            throw new ServerException(FAILED_TO_SAVE_SERVICE_DATA_TO_DB);
        }
    }

    @Override
    public synchronized boolean updateServiceData(long objectType, String data)
            throws ServerException {
        if (getServiceData(objectType, null) == null) {
            return mergeServiceData(objectType, data);
        }

        ServiceRecord serviceRecord = EntityManagerFacade
                .getSingleServiceRecordByType(objectType);
        serviceRecord.setObjectType(objectType);
        serviceRecord.setObject(data);

        try {
            EntityManagerFacade.mergePOJO(serviceRecord);
            return true;
        } catch (PersistenceException e) {
            throw new ServerException(FAILED_TO_SAVE_SERVICE_DATA_TO_DB, e);
        }
    }

    @Override
    public boolean removeServiceData(long objectType) throws ServerException {
        ServiceRecord serviceRecord = EntityManagerFacade
                .getSingleServiceRecordByType(objectType);
        if (serviceRecord == null) {
            return false;
        }

        try {
            EntityManagerFacade.removePOJO(serviceRecord);
            return true;
        } catch (PersistenceException e) {
            throw new ServerException(FAILED_TO_REMOVE_SERVICE_DATA_TO_DB, e);
        }
    }
}
