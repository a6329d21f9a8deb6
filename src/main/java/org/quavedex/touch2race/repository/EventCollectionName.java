/*
 * Supplies "events", the top-level Firestore collection name that the repositories use.
 */
package org.quavedex.touch2race.repository;

public class EventCollectionName {

    public static String collectionName(){
        return "events";
    }
}
