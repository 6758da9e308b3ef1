/*
 * Declares navigateTo, which takes a SectionCallback, and the empty callback interface.
 */
package eu.jalvirix.dailycompanion.sections;

public class SectionNavigator {

    public void navigateTo(SectionCallback callback){
        throw null;
    }

    public interface SectionCallback {

    }

}
