package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Класс ViewHolder для заполнения адаптера для списка очереди плейлиста
 *
 */
class ViewHolder3
{
	/**
	 * Same fields as ViewHolder2, but txt2 shows album and artist, not a count.
	 */
	LinearLayout frame; // Лаяут(для окрашивания фона)
	TextView txt1; // Название трека
	TextView txt2; // Альбом и исполнитель
	TextView txt3; // время воспроизведения
	ImageView img1; // Обложка
}
