/* placeholder */ int ted_lib5_placeholder;
