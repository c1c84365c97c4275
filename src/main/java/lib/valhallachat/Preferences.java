package lib.valhallachat;

import java.io.IOException;

/**
 * Class containing the User preferences, for now, all the information known
 * will be the name and the language.
 */
public abstract class Preferences {
    /**
     * How these values are stored is left to subclasses through save and read.
     */
    private String userName;
    private int language;


    //Language constants
    public final static int LANG_DEFAULT = -1;
    public final static int LANG_ENGLISH = 0;
    public final static int LANG_FRENCH = 1;
    public final static int LANG_GERMAN = 2;
    public final static int LANG_SPANISH = 3;
    public final static int LANG_CATALAN = 4;

    /** Saves the preferences */
    public abstract void save() throws IOException;

    public abstract void read() throws IOException;

    /**
     * This form leaves userName null and language 0, which is LANG_ENGLISH, not LANG_DEFAULT.
     */
    public Preferences(){};
    
    public Preferences(String userName){
        this.userName = userName;
        language = LANG_ENGLISH; //Default is English
    }

    public Preferences(String userName, int language){
        this.userName = userName;
        this.language = language;
    }

    public String toString(){
        // The language number is followed directly by the name: 3 and "user" give "3user", and a
        // null name gives "0null".
        return String.valueOf(language)+userName;
    }
    
    public int getLanguage() {
        return language;
    }

    public String getUserName() {
        return userName;
    }
    
    /** Sets the language of this Preferences object
     * @param language Should be one of the type LANG_*
     */
    public void setLanguage(int language) {
        this.language = language;
    }

    
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
