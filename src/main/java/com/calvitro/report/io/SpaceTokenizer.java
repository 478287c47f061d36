package com.calvitro.report.io;

/**
* 功能描述：以指定的分隔符（默认为空格）为分隔符，连续处理字符串，使之分解为字符串数组
* 如，4*8  A3*8A3为两段，4满足要求，A3不满足要求，此情况不能使用SpaceTokenizer；
*      4*8  16*10为两段，满足要求，这情况可以使用SpaceTokenizer
* 用法：
* SpaceTokenizer st=new SpaceTokenizer();
* String value=null;
* st.setValue("sfd(sdf)(sdfsdf)");
* while ((value=st.nextToken())!=null){}
* 主要变量：
* String value 传入要处理的字符串。
* String delimiter 分隔符，可以是连续多个字符串，如dd（但是dd不能是整个字符串），但不建议这么做
* String token 当前值
* String remaining     剩余值
*/
public class SpaceTokenizer
{
    /** 要处理的字符串 **/
    protected String value = null;
    /** 分隔符 **/
    protected String delimiter = " ";
    /** 当前值 **/
    protected String token = null;
    /** 剩余值  **/
    protected String remaining = null;

/**
* 功能描述：空的构造函数
*/
    public SpaceTokenizer()
    {

    }
/**
* 功能描述：使用处理的字符串构造一个SpaceTokenizer的构造函数
* sValue-- 要处理的字符串
*/
    public SpaceTokenizer(String sValue)
    {
        setValue(sValue);
    }
/**
* 功能描述：重置remaining为value
*/
    public void reset ()
    {
        remaining = value;
    }
/**
* 功能描述：获取下一个值
*/
    public String nextToken ()
    {

        if (value == null)
            return null;

        if (remaining == null )
            return null;

        // The delimiter must be non-empty and non-null, because stripLeadingDelimiter reads its
        // first char.
        int i = remaining.indexOf(delimiter);
        if (i < 0) {
            //no more delimiter found.
            token = remaining;
            remaining = null;
        } else {
            token = remaining.substring(0, i);
            // Only one char is skipped here, and then only copies of the first delimiter char are
            // stripped. With delimiter "dd", "xddy" gives x and y. With "ab", "xaby" gives x and
            // then by.
            remaining = remaining.substring(i+1);
            //strip leading delimiter characters after this delimiter.
            remaining = stripLeadingDelimiter(remaining);
        }
        // An empty token is returned as null, which ends the caller's while loop.
        if (token != null) {
            if (token.length() == 0)
                token = null;
        }
        return token;
    }

    private void clearAll()
    {
        value = null;
        token = null;
        remaining = null;
    }
/**
* 功能描述：取出token
*/
    public String getToken ()
    {
        return token;
    }
/**
* 功能描述：取出remaining
*/
    public String getRemaining()
    {
        return remaining;
    }
/**
* 功能描述：取出分隔字符串
*/
    public String getDelimiter ()
    {
        return delimiter;
    }
/**
* 功能描述：设置分隔字符串
*/
    public void setDelimiter (String sDelimiter)
    {
        delimiter = sDelimiter;
    }
/**
* 功能描述：获取要处理的字符串
*/
    public String getValue ()
    {
        return value;
    }
/**
* 功能描述：设置要处理的字符串
* value 要处理的字符串
*/
    public void setValue(String value)
    {
        // Leading delimiters are stripped with the delimiter that is current at this moment, so
        // setDelimiter must be called before setValue. A null or empty value makes nextToken
        // return null at once.
        clearAll();
        this.value = stripLeadingDelimiter(value);
        reset();
    }
/**
* 功能描述：转换为字符串
*/
    public String toString ()
    {
        return value;
    }

/**
* 功能描述：去掉字符串前连续的分隔符首字符，空字符串返回null
*/
    private String stripLeadingDelimiter(String sValue)
    {
        if (sValue == null || sValue.length() == 0)
            return null;

        int i = 0;
        // This stops at the first char that differs from the delimiter's first char. An
        // all-delimiter string ends up as "", which nextToken turns into null.
        for (; i <= sValue.length() - 1; i++) {
            char ch = sValue.charAt(i);
            if (ch != delimiter.charAt(0)) {
                break;
            }
        }
        sValue = sValue.substring(i);
        return sValue;
    }
}
