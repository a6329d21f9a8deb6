// Stand-in for Firestore's com.google.firebase.firestore.DocumentSnapshot (not served by the
// registry): a copy of one document's data as read from the in-memory store (null data: missing).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Map<String, Object> getData() {
        return ValueMapper.copyMap(data);
    }

    public boolean contains(String field) {
        return data != null && !Query.isMissing(Query.field(data, field));
    }

    public Object get(String field) {
        if (data == null) {
            return null;
        }
        Object v = Query.field(data, field);
        return Query.isMissing(v) ? null : ValueMapper.copy(v);
    }

    public <T> T get(String field, Class<T> valueType) {
        return valueType.cast(ValueMapper.convert(get(field), valueType, field));
    }

    /**
     * A field of another type fails the cast with ClassCastException, where the real getString,
     * getBoolean and getTimestamp throw a RuntimeException naming the field.
     */
    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.longValue();
    }

    public Double getDouble(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.doubleValue();
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public GeoPoint getGeoPoint(String field) {
        return (GeoPoint) get(field);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : ValueMapper.toObject(ValueMapper.copyMap(data), valueType);
    }

    Map<String, Object> rawData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSnapshot && ((DocumentSnapshot) o).reference.equals(reference)
                && java.util.Objects.equals(((DocumentSnapshot) o).data, data);
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + data + "}";
    }
}
