package com.zalrevio.library_photo.event;

import com.zalrevio.library_photo.bean.EditImageResult;

import java.util.List;

public class EditImageEvent extends BaseEvent<List<EditImageResult>> {
}
