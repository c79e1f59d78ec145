<?xml version="1.0" encoding="UTF-8"?>
<?name Matsal per lag?>
<?description Lagen med måltider, tid och antal?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Måltider per lag</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Restaurant/Meals/Meal/Stays/Stay/Clubs/Club/Teams/Team"/>
			<xsl:with-param name="sort" select="'name'"/>
			<xsl:with-param name="cols" select="'name Category/shortName ^Club/name ^Meal/name ^Stay/dinnerTime persons'"/>
			<xsl:with-param name="widths" select="'4 1 3 3 1 1'"/>
			<xsl:with-param name="heads">Lag|Klass|Klubb|Måltid|Tid|Personer</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
