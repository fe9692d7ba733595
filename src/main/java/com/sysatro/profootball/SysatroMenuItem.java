/*
 * Holds one menu entry's id, label and image URL, which are fixed once constructed, plus an
 * enabled flag that starts true and is the only value that can change.
 */
package com.sysatro.profootball;

public class SysatroMenuItem
{
    private String m_id;
    private String m_label;
    private String m_imageUrl;
    private boolean m_enabled;

    public SysatroMenuItem(String id, String label, String imageUrl)
    {
        m_id = id;
        m_label = label;
        m_imageUrl = imageUrl;
        m_enabled = true;
    }

    public String getId()
    {
        return m_id;
    }

    public String getLabel()
    {
        return m_label;
    }

    public String getImageUrl()
    {
        return m_imageUrl;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }
}
