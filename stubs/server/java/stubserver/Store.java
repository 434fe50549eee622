/*
 * Stand-in for the backend's storage (used by StubServer): the entities the devices of each group
 * pushed, kept in memory with the time stamp of their last change, which the sync compares with
 * the client's "lp". Documents keep their uploaded image.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class Store {

    /** The app's queue table names and the matching keys of the sync answer. */
    static final Map<String, String> KINDS = Map.of(
            "PATIENT", "patients",
            "DOCUMENT", "documents",
            "ORDO", "ordos",
            "SEANCE", "seances",
            "VEHICULE", "vehicules",
            "BON_DE_TRANSPORT", "bonsDeTransport",
            "TRAJET", "trajets");

    private static class Entity {
        final long id;
        JsonObject data;
        long stamp;
        boolean deleted;
        byte[] image;

        Entity(long id) {
            this.id = id;
        }
    }

    /** group -> kind -> server id -> entity, in creation order. */
    private final Map<String, Map<String, Map<Long, Entity>>> groups = new HashMap<>();
    /** Image file name -> document, for the documents not deleted. */
    private final Map<String, Entity> files = new HashMap<>();
    private long lastId;
    private long lastStamp;

    /** Milliseconds, strictly increasing, so no two changes share a stamp. */
    private long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private Map<Long, Entity> entities(String group, String kind) {
        return groups.computeIfAbsent(group, g -> new HashMap<>()).computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    /** Stores a new entity and returns its server id. A document gets the name of its image file. */
    synchronized long create(String group, String kind, JsonObject data, byte[] image) {
        Entity entity = new Entity(++lastId);
        if (kind.equals("documents")) {
            data.addProperty("fichier", "document-" + entity.id + ".jpg");
            entity.image = image;
            files.put(data.get("fichier").getAsString(), entity);
        }
        entity.data = data;
        entity.stamp = nextStamp();
        entities(group, kind).put(entity.id, entity);
        return entity.id;
    }

    /**
     * Replaces the entity's data (a document keeps its file). Returns false when the group never
     * held that id; an entity deleted in the meantime stays deleted.
     */
    synchronized boolean update(String group, String kind, long id, JsonObject data) {
        Entity entity = entities(group, kind).get(id);
        if (entity == null)
            return false;
        if (!entity.deleted) {
            if (kind.equals("documents"))
                data.add("fichier", entity.data.get("fichier"));
            entity.data = data;
            entity.stamp = nextStamp();
        }
        return true;
    }

    /** Marks the entity deleted, so the next syncs report it; a document's image goes with it. */
    synchronized void delete(String group, String kind, long id) {
        Entity entity = entities(group, kind).get(id);
        if (entity != null && !entity.deleted) {
            entity.deleted = true;
            entity.stamp = nextStamp();
            if (entity.image != null) {
                files.remove(entity.data.get("fichier").getAsString());
                entity.image = null;
            }
        }
    }

    /** The image file name of a document of the group, or null when there is none (any more). */
    synchronized String documentFile(String group, long id) {
        Entity entity = entities(group, "documents").get(id);
        if (entity == null || entity.deleted)
            return null;
        return entity.data.get("fichier").getAsString();
    }

    synchronized byte[] image(String file) {
        Entity entity = files.get(file);
        return entity == null ? null : entity.image;
    }

    /**
     * Everything of the group changed after lp: deleted entities as {"server_id"} under to_delete,
     * the others in full under to_update (a vehicle marked isDeleted also under to_delete), and
     * the stamp to send as the next lp.
     */
    synchronized JsonObject changesSince(String group, long lp) {
        JsonObject toDelete = new JsonObject();
        JsonObject toUpdate = new JsonObject();
        for (String kind : KINDS.values()) {
            JsonArray deleted = new JsonArray();
            JsonArray updated = new JsonArray();
            for (Entity entity : entities(group, kind).values()) {
                if (entity.stamp <= lp)
                    continue;
                JsonObject item = new JsonObject();
                item.addProperty("server_id", entity.id);
                if (entity.deleted || (kind.equals("vehicules") && entity.data.has("isDeleted") && entity.data.get("isDeleted").getAsBoolean()))
                    deleted.add(item);
                if (!entity.deleted) {
                    JsonObject full = entity.data.deepCopy();
                    full.addProperty("server_id", entity.id);
                    updated.add(full);
                }
            }
            toDelete.add(kind, deleted);
            toUpdate.add(kind, updated);
        }
        JsonObject answer = new JsonObject();
        answer.add("to_delete", toDelete);
        answer.add("to_update", toUpdate);
        answer.addProperty("timestamp", lastStamp);
        return answer;
    }
}
