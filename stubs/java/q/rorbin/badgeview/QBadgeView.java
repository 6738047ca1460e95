// Stand-in for the unserved badge library q.rorbin.badgeview: AppActivity only declares a field of this type.
package q.rorbin.badgeview;

import android.content.Context;
import android.view.View;

public class QBadgeView extends View {
    public QBadgeView(Context context) {
        super(context);
    }
}
