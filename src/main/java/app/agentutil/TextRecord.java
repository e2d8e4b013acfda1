package app.agentutil;

import java.util.Objects;

/**
 * All eleven fields count for equality and are public and mutable, so changing one while the
 * record is a hash key loses it.
 */
public final class TextRecord {
	public String firstText, secondText, thirdText, fourthText, fifthText, sixthText, seventhText, eighthText, ninthText, tenthText, eleventhText;

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		// Because the class is final, instanceof keeps equality symmetric; it also rejects null.
		if (!(obj instanceof TextRecord)) return false;
		var other = (TextRecord) obj;
		return Objects.equals(this.firstText, other.firstText) && Objects.equals(this.secondText, other.secondText) && Objects.equals(this.thirdText, other.thirdText) && Objects.equals(this.fourthText, other.fourthText) && Objects.equals(this.fifthText, other.fifthText) && Objects.equals(this.sixthText, other.sixthText) && Objects.equals(this.seventhText, other.seventhText) && Objects.equals(this.eighthText, other.eighthText) && Objects.equals(this.ninthText, other.ninthText) && Objects.equals(this.tenthText, other.tenthText) && Objects.equals(this.eleventhText, other.eleventhText);
	}

	@Override
	public final int hashCode() {
		// Must hash exactly the fields equals compares.
		return Objects.hash(firstText, secondText, thirdText, fourthText, fifthText, sixthText, seventhText, eighthText, ninthText, tenthText, eleventhText);
	}
}
