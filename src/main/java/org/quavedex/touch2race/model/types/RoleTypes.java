/*
 * Names the role strings and decides team membership: only OWNER and RACETEAM count, and a null
 * role never does.
 */
package org.quavedex.touch2race.model.types;

public class RoleTypes {
    public static String OWNER = "OWNER";
    public static String WATCHER = "WATCHER";
    public static String PARTICIPANT = "PARTICIPANT";
    public static String RACETEAM = "RACETEAM";

    public static boolean isTeamMember(String role){
        return role != null && (RoleTypes.OWNER.equals(role) || RoleTypes.RACETEAM.equals(role));
    }
}
