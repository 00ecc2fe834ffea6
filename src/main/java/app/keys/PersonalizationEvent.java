/*
 * An event fixed to PERSONALIZATION, with null as the second argument.
 */
package app.keys;

public class PersonalizationEvent extends AbstractEvent {

    public PersonalizationEvent() {
        super(CardEvent.EventType.PERSONALIZATION, null);
    }

}
