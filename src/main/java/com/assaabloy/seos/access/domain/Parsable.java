package com.assaabloy.seos.access.domain;

/**
 * This interface is used to parse Seos data into domain objects.
 * Note that implementations will have similar parameters, but they are not identical in every method.
 *
 * @param <T>
 *            The type of the parsed object.
 */
public interface Parsable<T extends SeosObject> {

    /**
     * Parses the content of a Seos object.
     *
     * @param tag
     *            The tag that can be parsed.
     * @param context
     *            The context tag at the time of parsing.
     * @param data
     *            The content to parse.
     * @return The parsed data.
     */
    T parse(SeosTag tag, SeosTag context, byte[] data);

    /**
     * Checks if the content can be parsed by this {@link Parsable}.
     *
     * @param tag
     *            The tag that can be parsed.
     * @param nestedTag
     *            The context tag at the time of parsing.
     * @param data
     *            The content to parse.
     * @return True if it can be parsed this implementation.
     */
    boolean canParse(SeosTag tag, SeosTag nestedTag, byte[] data);

}
