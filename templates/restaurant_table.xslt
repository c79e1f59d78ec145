<?xml version="1.0" encoding="UTF-8"?>
<?name Matsal, bordsplacering?>
<?description Lagen som äter vid varje måltid med tid och antal?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Restaurant">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:for-each select="Meals/Meal">
				<xsl:call-template name="heading">
					<xsl:with-param name="text" select="@name"/>
				</xsl:call-template>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="Stays/Stay/Clubs/Club/Teams/Team"/>
					<xsl:with-param name="cols" select="'^Stay/dinnerTime ^Stay/dinnerEndTime ^Club/name name persons'"/>
					<xsl:with-param name="widths" select="'1 1 4 4 1'"/>
					<xsl:with-param name="heads">Från|Till|Klubb|Lag|Personer</xsl:with-param>
				</xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
