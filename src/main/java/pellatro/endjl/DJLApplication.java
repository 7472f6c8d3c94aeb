package pellatro.endjl;

import android.app.Application;

public class DJLApplication extends Application {
    public boolean isCounting;
    public String curStudyKey;
}
