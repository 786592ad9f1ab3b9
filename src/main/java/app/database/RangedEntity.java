/*
 * Entity that also carries fixed start and end values, set once by its constructor.
 */
package app.database;

public abstract class RangedEntity extends Entity {

	private long start;
	private long end;
	
	public RangedEntity(long id_, long start_, long end_) {
		super(id_);
		start=start_;
		end=end_;
	}
	
	public long getStart() {
		return start;
	}
	
	public long getEnd() {
		return end;
	}
}
