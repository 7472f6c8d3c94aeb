package pellatro.bishundraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// 笔顺演示与描红：笔画数据为 "笔顺码\n笔画1;笔画2;..."，每笔是 0..100 方格上的 "x,y x,y ..." 折线
public class DrawView extends View {
    private List<Path> strokes = new ArrayList<>();
    private List<Path> userPaths = new ArrayList<>();
    private Path curPath;
    private int shown;
    private boolean needBackground;
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint userPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 每隔一段时间多画一笔
    private Runnable step = new Runnable() {
        @Override
        public void run() {
            if (shown < strokes.size()) {
                shown++;
                invalidate();
                postDelayed(this, 600);
            }
        }
    };

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.rgb(230, 140, 140));
        gridPaint.setStrokeWidth(0.5f);
        initStrokePaint(guidePaint, Color.rgb(221, 221, 221), 8);
        initStrokePaint(strokePaint, Color.BLACK, 8);
        initStrokePaint(userPaint, Color.rgb(51, 102, 204), 6 * getResources().getDisplayMetrics().density);
    }

    private void initStrokePaint(Paint paint, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    public void initData(String data) {
        stopAnimationView();
        strokes.clear();
        String details = data.substring(data.indexOf('\n') + 1);
        for (String s : details.split(";")) {
            String[] points = s.trim().split("\\s+");
            if (points[0].isEmpty()) continue;
            Path path = new Path();
            for (int i = 0; i < points.length; i++) {
                String[] xy = points[i].split(",");
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            strokes.add(path);
        }
        shown = strokes.size();
        invalidate();
    }

    public void startAnimationView() {
        stopAnimationView();
        shown = 0;
        invalidate();
        postDelayed(step, 300);
    }

    public void stopAnimationView() {
        removeCallbacks(step);
    }

    public void setNeedBackground(boolean needBackground) {
        this.needBackground = needBackground;
        invalidate();
    }

    public void clearView() {
        userPaths.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float unit = Math.min(getWidth(), getHeight()) / 100f;
        canvas.save();
        canvas.scale(unit, unit);
        if (needBackground) {
            // 米字格
            canvas.drawRect(0, 0, 100, 100, gridPaint);
            gridPaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
            canvas.drawLine(0, 50, 100, 50, gridPaint);
            canvas.drawLine(50, 0, 50, 100, gridPaint);
            canvas.drawLine(0, 0, 100, 100, gridPaint);
            canvas.drawLine(100, 0, 0, 100, gridPaint);
            gridPaint.setPathEffect(null);
        }
        for (int i = 0; i < strokes.size(); i++) {
            canvas.drawPath(strokes.get(i), i < shown ? strokePaint : guidePaint);
        }
        canvas.restore();
        for (Path path : userPaths) {
            canvas.drawPath(path, userPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            curPath = new Path();
            curPath.moveTo(event.getX(), event.getY());
            userPaths.add(curPath);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            curPath.lineTo(event.getX(), event.getY());
        }
        invalidate();
        return true;
    }
}
