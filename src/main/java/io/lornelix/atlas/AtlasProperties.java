package io.lornelix.atlas;

/**
 * What Atlas records about a creation: who, the statement, and when.
 */
public class AtlasProperties {

	private final String user;
	private final String source;
	private final long creationTimestamp;

	public AtlasProperties(String user, String source, long creationTimestamp) {
		this.user = user;
		this.source = source;
		this.creationTimestamp = creationTimestamp;
	}

	public String getUser() {
		return user;
	}

	public String getSource() {
		return source;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}
}
