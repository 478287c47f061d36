/*
 * Splits a string into delimiter-separated pieces one at a time: setValue stores the string with
 * leading delimiters removed and points tail at it. Each splitNext then cuts the text before the
 * next delimiter into head and keeps the stripped remainder as tail. Runs of delimiters are
 * skipped, and splitNext returns null once tail is used up.
 */
package com.calvitro.codec.util;

/**
 * <p>Title: System Report </p>
 * <p>Description: 分割</p>
 */
public class TokenSplitter
{
  /** 传入参数 */
  protected String value = null;
  /** 分割符 */
  protected String delimiter = " ";
  /** 分割前半段 */
  protected String head = null;
  /** 分割后半段*/
  protected String tail = null;
  
  /**
   * 构造函数
   */
  public TokenSplitter()
  {
  }

  /**
   * 构造函数
   * @param var 要分割的字符串
   */
  public TokenSplitter(String var)
  {
    // The delimiter is still the default space here; a later setDelimiter does not re-strip value,
    // so set the delimiter first and then call setValue.
    this.setValue(var);
  }

  /**
   * 设置初始字符串至分割后半段
   */
  public void resetTail()
  {
    this.tail = this.value;
  }
  /**
   * 取得下一个分割片段，没有时返回null*/
  public String splitNext()
  {
    if (this.value == null)
    {
      return null;
    }
    // 如果分割后半段为null，直接返回null，结束计算
    if (this.tail == null)
    {
      return null;
    }
    // With delimiter " " and value "a  b", the first call finds a space at index 1, so head is "a"
    // and tail becomes "b" after the second space is stripped; the next call finds none, returns
    // "b" and sets tail to null.
    int idx = this.tail.indexOf(this.delimiter);
    if (idx < 0)
    {
      this.head = this.tail;
      this.tail = null;
    }
    else
    {
      // 分割后前半段截取
      this.head = this.tail.substring(0, idx);
      // 分割后后半段截取
      this.tail = this.stripLeadingDelimiters(this.tail.substring(idx + 1));
    }
    if (this.head!=null &&(this.head.length() == 0))
    {
      this.head = null;
    }
    
    return this.head;
  }

  /**
   * 清空所有数据
   */
  private void clear()
  {
    // 清空所有数据
    this.value = null;
    this.head = null;
    this.tail = null;
  }

  /**
   * getHead
   * @return String
   */
  public String getHead()
  {
    return this.head;
  }

  public String getTail()
  {
    return this.tail;
  }

  public String getDelimiter()
  {
    return this.delimiter;
  }

  public void setDelimiter(String var)
  {
    this.delimiter = var;
  }

  /**
   * getValue
   * @return String
   */
  public String getValue()
  {
    return this.value;
  }

  /**
   * setValue
   * @param var String
   */
  public void setValue(String var)
  {
    this.clear();
    this.value = this.stripLeadingDelimiters(var);
    this.resetTail();
  }

  /**
   * toString
   * @return String
   */
  public String toString()
  {
    return this.value;
  }

  /**
   * 删除开头的分割符（null或空串时返回null）
   *
   * @param   base 字符串
   * @return  String
   */
  private String stripLeadingDelimiters(String base)
  {
    int i = 0;
    // 判断传入的字符串是否为null
    if (base == null || base.length()==0)
    {
      return null;
    }
    for (i = 0; i <= base.length() - 1; i++)
    {
      char ch = base.charAt(i);
      if (ch != this.delimiter.charAt(0))
      {
        break;
      }
    }
    // i is the index of the first non-delimiter character, or the length when every character
    // matched, in which case an empty string is returned.
    base = base.substring(i);
    return base;
  }
}
