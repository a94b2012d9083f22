package dalrono.demoapp1;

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
		// The other entry's character must not be null here.
		return inChar.character.equals(this.character);
	}
}
