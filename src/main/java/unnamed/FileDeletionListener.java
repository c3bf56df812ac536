/*
 * Deletion callback: a per-item call with an id and object, plus a completion call.
 */
package unnamed;

import com.briridor.virtuososdk.manager.FileManager;

public interface FileDeletionListener {
    public void itemDeleted(int id, FileManager.FileDeletionObject object);
    public void deleteComplete();
}
