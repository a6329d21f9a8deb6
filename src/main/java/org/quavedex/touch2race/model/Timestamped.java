/*
 * Adds one Timestamp to a keyed entity and defines equality, hashing and a string form on it,
 * combined with the base class's own equality.
 */
package org.quavedex.touch2race.model;

import com.google.firebase.Timestamp;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Keyed entity carrying a single timestamp.
 */
@Getter
@Setter
@NoArgsConstructor
public class Timestamped extends KeyedEntity {
    private Timestamp time;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison means a subclass instance never equals a Timestamped, even
        // when it has the same time.
        if (o == null || Timestamped.class != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Timestamped that = (Timestamped) o;
        return Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the hash of time to match equals, so equal objects hash
        // alike; a null time adds 0.
        return super.hashCode() * 31 + (time != null ? time.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Timestamp: " + (time==null?"empty":time);
    }
}
