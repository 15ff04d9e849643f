package com.alsator.p865.globals;

/**
 * The kinds of profile questions and their input.
 */
public final class Questions
{
    //
    // Types
    //
    public enum selectTypes
    {
        Single,
        Multi
    }

    public enum dateTimeTypes
    {
        Date,
        DateTime
    }

    public enum inputTypes
    {
        Single,
        Multi
    }

    public enum keyboardTypes
    {
        Default,
        Numbers,
        Mail,
        Phone
    }
}
