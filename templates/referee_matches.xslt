<?xml version="1.0" encoding="UTF-8"?>
<?name Domarens matcher?>
<?description Varje domares matcher, en sida per domare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Referee">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@name, ' ', @lastName)"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'refereeNr groupNr phoneNr email'"/>
				<xsl:with-param name="heads">Domarnummer|Grupp|Telefon|E-post</xsl:with-param>
			</xsl:call-template>
			<fo:block space-after="0.3cm"/>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Matches/Match"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'date time arena nr teams position'"/>
				<xsl:with-param name="widths" select="'2 1 2 1 6 2'"/>
				<xsl:with-param name="heads">Datum|Tid|Plan|Nr|Match|Position</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
