package app.agentutil;

import java.util.Objects;

/**
 * All eleven fields count for equality and are public and mutable, so changing one while the
 * record is a hash key loses it.
 */
public final class ContactRecord {
	public String firstName, lastName, nickname, jobTitle, company, mobilePhone, workPhone, email, workAddress, homeAddress, notes;

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		// Because the class is final, instanceof keeps equality symmetric; it also rejects null.
		if (!(obj instanceof ContactRecord)) return false;
		var other = (ContactRecord) obj;
		return Objects.equals(this.firstName, other.firstName) && Objects.equals(this.lastName, other.lastName) && Objects.equals(this.nickname, other.nickname) && Objects.equals(this.jobTitle, other.jobTitle) && Objects.equals(this.company, other.company) && Objects.equals(this.mobilePhone, other.mobilePhone) && Objects.equals(this.workPhone, other.workPhone) && Objects.equals(this.email, other.email) && Objects.equals(this.workAddress, other.workAddress) && Objects.equals(this.homeAddress, other.homeAddress) && Objects.equals(this.notes, other.notes);
	}

	@Override
	public final int hashCode() {
		// Must hash exactly the fields equals compares.
		return Objects.hash(firstName, lastName, nickname, jobTitle, company, mobilePhone, workPhone, email, workAddress, homeAddress, notes);
	}
}
