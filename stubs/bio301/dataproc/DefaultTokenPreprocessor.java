// Stand-in for the maker's utility library; not the real one. Gives one field of a token.
package bio301.dataproc;

import java.util.regex.Pattern;

public class DefaultTokenPreprocessor
{
    private String delimiter;
    private int field;
    private boolean regex;

    /** field counts from 1; regex tells whether the delimiter is a regular expression. */
    public DefaultTokenPreprocessor(String delimiter, int field, boolean regex)
    {
        this.delimiter = delimiter;
        this.field = field;
        this.regex = regex;
    }

    /** The field of the token split on the delimiter, or null when the token has fewer fields. */
    public String preprocess(String token)
    {
        String[] fields = token.split(regex ? delimiter : Pattern.quote(delimiter));
        return fields.length < field ? null : fields[field - 1];
    }
}
