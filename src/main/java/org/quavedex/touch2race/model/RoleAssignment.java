package org.quavedex.touch2race.model;

/**
 * A user's role in an event: the document events/{event}/roles/{uid}, with the uid also kept in
 * the field "id" so that a collection-group query finds a user's roles.
 */
public class RoleAssignment {
    private String id;
    private String role;

    public RoleAssignment() {
    }

    public RoleAssignment(String id, String role) {
        this.id = id;
        this.role = role;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
