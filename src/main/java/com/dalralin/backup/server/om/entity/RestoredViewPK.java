/*
 * Composite key for a view restored into a database: the pair of a RestoredDatabase and a view
 * name, embeddable in an entity. toString and fromString convert the key to "viewName:databaseId"
 * text and back, with fromString resolving the database through EntityManagerFacade. equals and
 * hashCode both use the two fields.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class RestoredViewPK implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Held as a many-to-one link, so the key carries the RestoredDatabase entity rather than only
     * its id.
     */
    @ManyToOne
    protected RestoredDatabase restoredDatabase;
    @Column
    protected String viewName;

    public RestoredViewPK() {
    }

    public RestoredViewPK(RestoredDatabase restoredDatabase, String viewName) {
        this.restoredDatabase = restoredDatabase;
        this.viewName = viewName;
    }

    public RestoredDatabase getRestoredDatabase() {
        return restoredDatabase;
    }

    public void setRestoredDatabase(RestoredDatabase restoredDatabase) {
        this.restoredDatabase = restoredDatabase;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    @Override
    public String toString() {
        // restoredDatabase must be set, because its id is read here.
        return viewName + ":" + restoredDatabase.getId();
    }

    // Parses the "viewName:databaseId" form produced by toString().
    public static RestoredViewPK fromString(String key) {

        // Splits at the first colon only, so "sales:42" gives view "sales" and id "42". A key with
        // no colon leaves parts[1] out of range.
        String[] parts = key.split(":", 2);
        RestoredDatabase restoredDatabase = EntityManagerFacade.find(RestoredDatabase.class, parts[1]);

        return new RestoredViewPK(restoredDatabase, parts[0]);
    }

    public boolean equals(Object other) {

        if (other == null) {
            return false;
        }
        if (!(other instanceof RestoredViewPK)) {
            return false;
        }
        RestoredViewPK pk = (RestoredViewPK) other;

        return this.viewName.equals(pk.viewName) && this.restoredDatabase.equals(pk.restoredDatabase);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined as 31 * view hash + database hash, with a null
        // field counting as 0.
        int result = viewName == null ? 0 : viewName.hashCode();
        return 31 * result + (restoredDatabase == null ? 0 : restoredDatabase.hashCode());
    }
}
