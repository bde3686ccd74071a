/*
 * Holds a single app name, which is set once in the constructor and never changed.
 */
package meteor.test.and.grade.internet.connection.speed.model;

/**
 * An app the user picked; the name is what AppChoiceCache stores for it.
 */
public class ChosenApp {
    private final String name;

    public ChosenApp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
