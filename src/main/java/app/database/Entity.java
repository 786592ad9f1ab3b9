/*
 * Base for persisted rows, holding the row id that insert assigns.
 */
package app.database;

public abstract class Entity {

	private long id;

	public Entity(long id_) {
		id = id_;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

}
