/*
 * Serializable marker with no methods; its type parameters pair an entity with key types.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.BaseEntity;

import java.io.Serializable;

public interface IPOJO <T extends BaseEntity<U>,U,V> extends Serializable
{
  
}
