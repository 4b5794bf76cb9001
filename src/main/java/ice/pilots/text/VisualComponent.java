package ice.pilots.text;

import java.awt.Font;

/**
 * The component that shows the text pilot's text, one class per component toolkit
 * (ice.pilots.text.&lt;toolkit&gt;.TextArea). Each is also a java.awt.Component.
 */
public interface VisualComponent {

    public void setTheFont(Font font);

    public Font getTheFont();

    public void setTheText(String text);
}
