package dalrono.demoapp1;

import java.util.Objects;

public class MyCharacter {

	public String character;
	public String pinyin;
	public int noOfSyllables;
	public String meaning;

	public MyCharacter() {

	}

	// Two entries are equal when they hold the same character
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof MyCharacter)) {
			return false;
		}
		MyCharacter inChar = (MyCharacter) o;
		// An entry whose character was never set equals only another such entry.
		return Objects.equals(inChar.character, this.character);
	}

	// Equal entries hold the same character, so they must hash alike.
	@Override
	public int hashCode() {
		return Objects.hashCode(character);
	}
}
