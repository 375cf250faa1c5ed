import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and the title menu, through GameCanvas as CatMID creates it. */
public class TitleTest
{
    @Test
    public void logoSoundQuestionIntroAndTitle() throws Exception
    {
        Phone p = Phone.title(Phone.LEFT_SOFT);
        assertTrue((Boolean)Phone.get(p.canvas, "musicOn"));
        assertEquals(7, ((String[])Phone.get(p.canvas, "currentMenu")).length);
        assertEquals(100, p.mode());
    }
}
